/*
 * Declares an empty class with no fields or methods.
 */
package com.ixvidex.stickers;

public class StickerListAdpter {
}
