// Stand-in for DataFixerUpper's Type: only what Mindworks calls (passed as null to BlockEntityType.Builder.build).
package com.mojang.datafixers.types;

public abstract class Type<A> {
}
