// Stand-in for the Umeng social SDK: the shared content (only named by the app).
package com.umeng.socialize.bean;

public class SocializeEntity {
}
