/*
 * Callback receiving an input stream when ready, or its failure.
 */
package unnamed;

import java.io.InputStream;

public interface StreamCallback
{
	public void onStreamReady(InputStream in);

	public void onStreamError(Exception e);
}
