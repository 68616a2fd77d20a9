package tcdc.common.collapse;

import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import org.apache.oro.text.perl.Perl5Util;

public class TestCollapserListener implements CollapserListener {

    public TestCollapserListener() {
        
    }
    
    /**
     * Creates a new Set, given a file path (as a string)
     * and breaks the components of the path into individual
     * terms for equalit evaluation.
     */
    public Set createSetFor(Object item) {
        String path = item.toString();
        Set set = new TreeSet();
        
        if( path==null || path.equals("") ){
            // return an empty set;
            return set;
        }
        // Splits on backslashes into a sorted set, so "C:\dir\file" gives {C:, dir, file}.
        util.split( set, "/[\\\\]/", path );
        return set;
    }

    
    public Object collapse(Object first, Object second, Set firstSet, Set secondSet, Set intersection){
        StringBuffer result = new StringBuffer();
        Iterator iter = intersection.iterator();
        while (iter.hasNext()) {
            // Joins shared elements with backslashes in the set's iteration order, so a TreeSet
            // {dir, C:} yields "C:\dir".
            if (result.length() > 0) {
                result.append("\\");
            }
            Object element = iter.next();
            result.append(element.toString());
        }
        return result.toString();
    }

    Perl5Util util = new Perl5Util();

}
