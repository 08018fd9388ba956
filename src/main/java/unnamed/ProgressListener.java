/*
 * Callbacks that receive either a failure exception or a progress percentage.
 */
package unnamed;

// 发现进度变化事件
public interface ProgressListener {

	void onError(Exception e);
	void onProgress(int percent);
}
