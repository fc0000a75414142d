/*
 * Holds the app's version string as one compile-time constant.
 */
package com.weltetor.app;

final class BuildInfo {
  static final String VERSION = "1.0.26";
}
