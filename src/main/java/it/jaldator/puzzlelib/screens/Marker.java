/*
 * Empty interface with no members, usable only as a type tag.
 */
package it.jaldator.puzzlelib.screens;

public interface Marker {
}
