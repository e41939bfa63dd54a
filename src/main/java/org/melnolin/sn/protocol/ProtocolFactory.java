package org.melnolin.sn.protocol;

import java.util.Collection;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Common interface for protocol factory operations
 *
 */
public interface ProtocolFactory {

	/**
	 * Creates protocol instance of specific ID.
	 * @param type - protocol ID to create
	 * @param layers - collection of protocol layers
	 * @return new protocol instance, or null on error
	 */
	@Nullable
	public SNProtocol createProtocolInstance(int type, @Nonnull Collection<SNProtocol.Layer> layers);
	
	/**
	 * Checks if the type of protocol is available and valid.
	 * @param type - protocol ID to validate
	 * @param layers - collection of protocol layers
	 * @return true if type is a supported protocol ID
	 */
	public boolean isValidProtocolID(int type, @Nonnull Collection<SNProtocol.Layer> layers);
	
}
