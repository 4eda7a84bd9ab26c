/*
 * Empty interface with no members, so implementers need provide nothing.
 */
package com.zalviren.api;

public interface Marker {

}
