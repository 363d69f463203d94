/*
 * Enum of four constants: three numbered versions and PUBLISHED.
 */
package com.welvitro.virtservercli.client.api;

public enum ApiVersion {
	VERSION_1,
	VERSION_2,
	VERSION_3,
	PUBLISHED
}
