package com.github.gzuliyujiang.oaid;

/**
 * 客户端Id注册回调。
 *
 */
public interface IRegisterCallback {
    /**
     * 刷新结果
     *
     * @param clientId 客户端Id（设备唯一标识）
     * @param error    为空表示刷新成功，否则刷新失败，包含错误信息。
     */
    default void onComplete(String clientId, Exception error) {
    }

    /**
     * 注册完成。
     */
    @Deprecated
    default void onComplete() {
        // Deprecated no-arg form forwards as success with an empty client id.
        onComplete("", null);
    }
}
