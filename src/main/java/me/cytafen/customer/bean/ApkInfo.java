/*
 * Holds the data for an app update: an integer version code, a display version string, a download
 * URL and the upgrade log text, with plain getters and setters and no checks. Unlike most beans
 * here it does not implement Serializable, so it cannot be put into an Intent as a Serializable
 * extra.
 */
package me.cytafen.customer.bean;

public class ApkInfo {
    private int app_version_code;
    private String app_version;
    private String app_download_url;
    private String app_upgrade_log;

    public int getApp_version_code() {
        return app_version_code;
    }

    public void setApp_version_code(int app_version_code) {
        this.app_version_code = app_version_code;
    }

    public String getApp_version() {
        return app_version;
    }

    public void setApp_version(String app_version) {
        this.app_version = app_version;
    }

    public String getApp_download_url() {
        return app_download_url;
    }

    public void setApp_download_url(String app_download_url) {
        this.app_download_url = app_download_url;
    }

    public String getApp_upgrade_log() {
        return app_upgrade_log;
    }

    public void setApp_upgrade_log(String app_upgrade_log) {
        this.app_upgrade_log = app_upgrade_log;
    }
}
