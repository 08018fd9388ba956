package unnamed;

/**
 * 结果回调接口
 */
public interface Callback {

    /**
     * 操作完成时的回调
     */
    void onFinish();

    /**
     * 事件回调
     *
     * @param message 消息对象
     */
    void onEvent(AlertScreen message);

    /**
     * This overloads onEvent, so passing a literal null needs a cast to pick one of the two.
     */
    void onEvent(Book book);
}
