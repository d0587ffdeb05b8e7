/*
 * An IOException with a fixed message, so it travels through ordinary I/O failure handling.
 */
package app.anime;

import java.io.IOException;

/**
 * 服务安全配置已更新、需要调用方重试时抛出。
 */
public final class SecurityConfigUpdatedException extends IOException {
    public SecurityConfigUpdatedException() {
        super("\u670D\u52A1\u5B89\u5168\u914D\u7F6E\u5DF2\u66F4\u65B0\uFF0C\u8BF7\u91CD\u8BD5");
    }
}
