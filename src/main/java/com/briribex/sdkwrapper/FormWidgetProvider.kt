package com.briribex.sdkwrapper

/**
 * A mode that places form widgets and can tell which signature image each signature field holds,
 * as flattening a signed copy needs.
 */
interface FormWidgetProvider : SignaturePathProvider
