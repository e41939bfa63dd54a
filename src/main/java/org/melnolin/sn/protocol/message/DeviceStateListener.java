/*
 * Callbacks for a device's loading steps and loading failure.
 */
package org.melnolin.sn.protocol.message;

public interface DeviceStateListener {
	public void onDescriptionZeroLoaded(Device dev);
	public void onFinishedLoading(Device dev);
	public void onLoadingError(Device dev);
}
