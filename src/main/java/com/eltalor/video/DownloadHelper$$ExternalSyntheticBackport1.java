/*
 * Declares an empty final class with no fields or methods.
 */
package com.eltalor.video;

public final class DownloadHelper$$ExternalSyntheticBackport1 {
}
