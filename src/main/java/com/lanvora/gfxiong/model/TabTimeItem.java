/*
 * Holds a weekday label and a date label for one time tab, as two plain strings that the class
 * neither parses nor validates.
 */
package com.lanvora.gfxiong.model;

public class TabTimeItem {
    private String week_day;    //星期

    private String week_date;   //日期

    public TabTimeItem(String week_day, String week_date){
        this.week_day = week_day;
        this.week_date = week_date;
    }

    public String getWeek_day() {
        return week_day;
    }

    public void setWeek_day(String week_day) {
        this.week_day = week_day;
    }

    public String getWeek_date() {
        return week_date;
    }

    public void setWeek_date(String week_date) {
        this.week_date = week_date;
    }
}
