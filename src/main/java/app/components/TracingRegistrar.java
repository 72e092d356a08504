package app.components;

import com.google.firebase.components.ComponentRegistrar;

import java.util.ArrayList;
import java.util.List;

import w5.c_2;
import w5.e_2;
import w5.j_2;

/**
 * Wraps every named component of a registrar so that its creation runs inside a tracing section
 * labelled with the component's name.
 */
public class TracingRegistrar implements j_2 {
    @Override
    public List<c_2<?>> a(ComponentRegistrar registrar) {
        List<c_2<?>> wrappedComponents = new ArrayList<>();
        // Output keeps the registrar's order and size; unnamed components are passed through
        // unchanged and get no trace section.
        for (final c_2 component : (List<c_2>) registrar.getComponents()) {
            final String name = component.i();
            if (name != null) {
                wrappedComponents.add(
                        component.t(container -> runTraced(name, component, container)));
            } else {
                wrappedComponents.add(component);
            }
        }
        return wrappedComponents;
    }

    private static Object runTraced(String name, c_2 component, e_2 container) {
        try {
            // Trace.end sits in finally so the section closes even when the component factory
            // throws.
            Trace.begin(name);
            return component.h().a(container);
        } finally {
            Trace.end();
        }
    }
}
