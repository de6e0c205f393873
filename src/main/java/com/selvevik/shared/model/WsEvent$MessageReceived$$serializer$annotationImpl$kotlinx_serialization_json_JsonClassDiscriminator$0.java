/*
 * Implements the JsonClassDiscriminator annotation interface as a plain object holding one
 * discriminator name. Its equality, hash and string form follow the
 * java.lang.annotation.Annotation rules, so it behaves like a reflected annotation.
 */
package com.selvevik.shared.model;

import java.lang.annotation.Annotation;

import kotlinx.serialization.json.JsonClassDiscriminator;

// Runtime instance of @JsonClassDiscriminator used by the MessageReceived serializer.
public final class WsEvent$MessageReceived$$serializer$annotationImpl$kotlinx_serialization_json_JsonClassDiscriminator$0
        implements JsonClassDiscriminator {
    private final String discriminatorName;

    public WsEvent$MessageReceived$$serializer$annotationImpl$kotlinx_serialization_json_JsonClassDiscriminator$0(String discriminatorName) {
        this.discriminatorName = discriminatorName;
    }

    @Override
    public final Class<? extends Annotation> annotationType() {
        return JsonClassDiscriminator.class;
    }

    @Override
    public final String discriminator() {
        return discriminatorName;
    }

    @Override
    public final boolean equals(Object other) {
        if (!(other instanceof JsonClassDiscriminator)) {
            return false;
        }
        // Accepts any JsonClassDiscriminator implementation, not only this class, and compares
        // just the discriminator strings.
        return discriminator().equals(((JsonClassDiscriminator) other).discriminator());
    }

    @Override
    public final int hashCode() {
        // The Annotation contract hashes each member as 127 times the member name's hash, XOR the
        // value's hash; multiplication binds before XOR, and the one member gives one term.
        return "discriminator".hashCode() * 127 ^ discriminatorName.hashCode();
    }

    @Override
    public final String toString() {
        return "@kotlinx.serialization.json.JsonClassDiscriminator(discriminator=" + discriminatorName + ")";
    }
}
