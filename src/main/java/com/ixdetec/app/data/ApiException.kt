/*
 * Gives failures their own Exception type, carrying only a message.
 */
package com.ixdetec.app.data

class ApiException(message: String) : Exception(message)
