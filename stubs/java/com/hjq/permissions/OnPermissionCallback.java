package com.hjq.permissions;

import java.util.List;

/**
 * Stand-in for the XXPermissions library's callback, which is served only from a registry that
 * these machines can't reach.
 */
public interface OnPermissionCallback
{
	void onGranted(List<String> permissions, boolean all);

	/**
	 * Abstract in this stub, unlike the library, where onDenied has an empty default body.
	 */
	void onDenied(List<String> permissions, boolean never);
}
