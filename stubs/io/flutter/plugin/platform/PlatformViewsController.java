/*
 * Stand-in for the Flutter embedding (io.flutter): keeps the registered view factories and creates
 * the platform views that the Dart side asks for. createView is what the engine does when a Dart
 * widget shows a platform view: it decodes the creation arguments with the factory's codec and
 * lets the factory create the view.
 */
package io.flutter.plugin.platform;

import android.content.Context;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class PlatformViewsController {
    private final Map<String, PlatformViewFactory> factories = new HashMap<>();
    private final PlatformViewRegistry registry = (viewTypeId, factory) -> {
        if (factories.containsKey(viewTypeId)) return false;
        factories.put(viewTypeId, factory);
        return true;
    };

    public PlatformViewRegistry getRegistry() {
        return registry;
    }

    public PlatformView createView(Context context, int viewId, String viewType, ByteBuffer args) {
        PlatformViewFactory factory = factories.get(viewType);
        if (factory == null) throw new IllegalStateException("No factory for view type " + viewType);
        return factory.create(context, viewId, factory.getCreateArgsCodec().decodeMessage(args));
    }
}
