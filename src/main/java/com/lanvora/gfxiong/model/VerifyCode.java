package com.lanvora.gfxiong.model;

import com.avos.avoscloud.AVClassName;
import com.avos.avoscloud.AVObject;

/**
 * An SMS code record, looked up by its "phone" key.
 */
@AVClassName("VerifyCode")
public class VerifyCode extends AVObject {
}
