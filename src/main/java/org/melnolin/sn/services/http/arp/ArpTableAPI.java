/*
 * Serves the ARP client list to API requests: the caller's read permission on ARP_INFO is checked
 * first, then the JSON table is returned with OK, or FORBIDDEN with a fixed message when ARP
 * tracking is turned off.
 */
package org.melnolin.sn.services.http.arp;

import org.melnolin.sn.services.http.ApiRequest;
import org.melnolin.sn.services.http.ApiResponse;
import org.melnolin.sn.services.http.Credentials;
import org.melnolin.sn.services.http.RStatus;
import org.melnolin.sn.services.http.Resource;

public class ArpTableAPI {

	private final ArpTable table;

	public ArpTableAPI(ArpTable table) {
		this.table = table;
	}

	public ApiResponse handleRequest(ApiRequest request) {
		final Credentials cred = request.getCredentials();
		cred.checkReadPermission(Resource.ARP_INFO);
		if (table.isEnabled()) {
			final String result = table.getFormattedArpTable(request.getParameters());
			return new ApiResponse(RStatus.OK, request.getMimeType(), result);
		}
		return new ApiResponse(RStatus.FORBIDDEN, request.getMimeType(), "ARP Table access is disabled");
	}

}
