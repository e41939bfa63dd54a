/*
 * Looks up attribute values for one device parameter. The device and parameter names are read from
 * the request's properties, the device is found, the parameter name is turned into its message
 * number, and the protocol manager returns the values for that attribute.
 */
package org.melnolin.sn.io;

import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.melnolin.sn.protocol.SNProtocolManager;
import org.melnolin.sn.protocol.message.Device;
import org.melnolin.sn.protocol.message.DeviceManager;
import org.melnolin.sn.protocol.message.Variable;

@SuppressWarnings("WeakerAccess")
public class AttributeHandler {

  private final DeviceManager deviceManager;
  private final SNProtocolManager protocolManager;

  public AttributeHandler(@Nonnull DeviceManager deviceManager, @Nonnull SNProtocolManager protocolManager) {
    this.deviceManager = Objects.requireNonNull(deviceManager);
    this.protocolManager = Objects.requireNonNull(protocolManager);
  }

  /**
   * Returns null when the request is null or the device manager finds no device. A property that
   * was never set is passed on as a null name.
   */
  @Nullable
  public Map<String, String> resolveAttribute(@Nullable AttributeRequest request) {
    if (request != null) {
      String device = request.parameters.getProperty(AttributeRequest.DEVICE_NAME);
      String param = request.parameters.getProperty(AttributeRequest.PARAMETER_NAME);
      Device dev = deviceManager.getDevice(device);
      if (dev != null) {
        // The variable is built only as a lookup key of type PARAMETER; only its name is filled
        // in.
        int num = dev.getMessageNum(new Variable(param, null, null, Variable.Type.PARAMETER));
        return protocolManager.getAttributeValues(dev, request.attribute, num);
      }
    }
    return null;
  }
}
