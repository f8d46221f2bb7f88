package com.welromex.schema;

import net.sf.saxon.type.AtomicType;

/**
 * Stand-in: a user-defined atomic type, declared in an imported schema. Only a schema-aware
 * engine creates such types, and the engine this program is built on is not one, so this plain
 * abstract class exists only for the code (and the generated classes) that name it.
 */

public abstract class UserAtomicType implements AtomicType {
}
