/*
 * Exception carrying only a message, with no cause or error code.
 */
package com.lorletix.radar

class MemberApiException(message: String) : Exception(message)
