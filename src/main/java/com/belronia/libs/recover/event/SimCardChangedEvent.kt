/*
 * Empty class, so only its type carries meaning, as a marker.
 */
package com.belronia.libs.recover.event

class SimCardChangedEvent
