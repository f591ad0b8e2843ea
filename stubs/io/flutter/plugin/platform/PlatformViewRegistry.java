/*
 * Stand-in for the Flutter embedding (io.flutter): where the host registers its view factories.
 */
package io.flutter.plugin.platform;

public interface PlatformViewRegistry {
    boolean registerViewFactory(String viewTypeId, PlatformViewFactory factory);
}
