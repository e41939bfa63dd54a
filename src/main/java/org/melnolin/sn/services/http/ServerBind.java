package org.melnolin.sn.services.http;

/**
 * Binding of a user to a server. Passed to the credentials formatting methods
 * (CredentialsManager.getFormattedBind / getFormattedBindLit), which read none of its members.
 */
public class ServerBind {
}
