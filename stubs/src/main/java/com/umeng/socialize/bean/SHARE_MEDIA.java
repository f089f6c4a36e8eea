// Stand-in for the Umeng social SDK: the share targets.
package com.umeng.socialize.bean;

/**
 * Only the two WeChat targets exist; the Umeng enum lists many more platforms.
 */
public enum SHARE_MEDIA {
    WEIXIN, WEIXIN_CIRCLE
}
