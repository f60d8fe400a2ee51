package com.pelneren.happybus.data;

// 应用状态
public enum AppStatus {
    /**
     * Stored as ordinals; add new values at the end, never reorder.
     */
    STATUS_IDLE, // 未添加
    STATUS_DOWNLOAD_WAITING, // 等待下载(已有下载任务开始)
    STATUS_DOWNLOAD_WAITING_WIFI, // 非Wifi网络等待
    STATUS_DOWNLOADING,// 下载中
    STATUS_DOWNLOAD_PAUSED,// 下载暂停
    STATUS_DOWNLOAD_FAILED, // 下载失败（重试）
    STATUS_DOWNLOADED, // 下载完成
    STATUS_INSTALLED, // 已安装
    STATUS_UNINSTALLED// 卸载
}
