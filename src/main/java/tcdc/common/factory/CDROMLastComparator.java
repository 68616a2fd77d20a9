/*
 * Orders objects so that CDROMDescriptor instances sort after all others, treating every other
 * pair as equal, so a stable sort keeps their relative order.
 */
package tcdc.common.factory;

import java.util.Comparator;

import tcdc.common.beans.descriptor.CDROMDescriptor;

/**
 * Comparator which places any CDRomDescriptor instances last inside of the
 * list.
 * 
 */

class CDROMLastComparator implements Comparator {
    
    
  public int compare(Object o1, Object o2) {

    boolean objectOneIsCDROM = (o1 instanceof CDROMDescriptor);
    boolean objectTwoIsCDROM = (o2 instanceof CDROMDescriptor);

    if (objectOneIsCDROM && objectTwoIsCDROM) {
      return 0;
    }
    else if (objectOneIsCDROM) {
      return 1;
    }
    else if (objectTwoIsCDROM) {
      return -1;
    }

    return 0;
  }

}
