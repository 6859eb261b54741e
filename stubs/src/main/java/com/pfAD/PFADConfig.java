// Stand-in for the in-house ad library's configuration base; no ad is ever delivered.
package com.pfAD;

public class PFADConfig {
}
