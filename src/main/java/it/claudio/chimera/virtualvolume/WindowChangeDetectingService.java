/*
 * Subclass of VolumeService that adds nothing of its own, so it behaves exactly like
 * VolumeService.
 */
package it.claudio.chimera.virtualvolume;

import it.claudio.chimera.volume.VolumeService;

public class WindowChangeDetectingService extends VolumeService {
}
