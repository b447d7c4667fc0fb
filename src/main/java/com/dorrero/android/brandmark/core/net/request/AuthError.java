package com.dorrero.android.brandmark.core.net.request;

/** Indicates that there was an authentication failure. */
public class AuthError extends RequestError {}
