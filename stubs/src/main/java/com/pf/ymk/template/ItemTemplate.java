// Stand-in for the native makeup engine's template types (value types, written for real).
package com.pf.ymk.template;

/** Template settings of one makeup item; empty when the item carries none. */
public class ItemTemplate {
}
