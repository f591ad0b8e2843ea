package com.briribex.android.signhere.net.requestbody

/**
 * The options of a placed field, sent as they are in a template stage; nothing in the app sets
 * them yet.
 */
class AttributeInfo
