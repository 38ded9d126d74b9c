package com.velsafen.app.api

/**
 * Body of PUT notifications/tokens.
 */
class PushTokenRequest(val token: String)
