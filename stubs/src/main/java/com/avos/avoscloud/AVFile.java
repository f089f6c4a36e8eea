// Stand-in for the cloud SDK's AVFile: a stored file, known by its URL.
package com.avos.avoscloud;

public class AVFile {
    private final String url;

    public AVFile(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
