package com.welromex.validate;

import net.sf.saxon.Configuration;

/**
 * Stand-in: a Configuration for a schema-aware engine. The engine this program is built on is
 * not schema-aware, so this is a plain Configuration under the name the program uses.
 */

public class SchemaAwareConfiguration extends Configuration {
}
