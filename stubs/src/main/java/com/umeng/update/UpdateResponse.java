// Stand-in for the Umeng update SDK: the description of an offered update (never offered here).
package com.umeng.update;

public class UpdateResponse {
}
