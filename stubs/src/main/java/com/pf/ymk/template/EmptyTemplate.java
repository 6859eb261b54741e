// Stand-in for the native makeup engine's template types (value types, written for real).
package com.pf.ymk.template;

/** The template of a look with no effects. */
public class EmptyTemplate {
}
