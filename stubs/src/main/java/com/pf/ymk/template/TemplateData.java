// Stand-in for the native makeup engine's template types (value types, written for real).
package com.pf.ymk.template;

/** Template settings attached to a pattern or palette; empty by default. */
public class TemplateData {
}
