/*
 * Static helpers that copy a list into a new ArrayList while checking each element's type, plus a
 * random alphanumeric id generator. The copy methods reject null elements with ClassCastException
 * and never return the caller's list. Their five-argument forms let the caller decide whether a
 * null or empty input is an error or yields an empty list.
 */
package iaik.xml.crypto.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Random;

public abstract class Utils {

  /**
   * An element passes if it is an instance of at least one of the given classes. With an empty
   * classes array, every element fails.
   */
  public static List copyList(List listOriginal, Class[] classes, String listName, boolean allowNulls, boolean emptyListPreserved) throws ClassCastException {
    if (listOriginal == null) {
        if ( !allowNulls )
            throw new NullPointerException("List '"+listName+"' must not be null.");
        else 
          return new ArrayList();
    }
    if ( listOriginal.isEmpty() ) {
      if ( !emptyListPreserved ) 
        throw new IllegalArgumentException("List '"+listName+"' must not be empty.");
      return new ArrayList();
    }
    List listNew = new ArrayList(listOriginal.size());
    // Each add on the iterator inserts after the previous one, so the copy keeps the original
    // order.
    ListIterator liNew=listNew.listIterator();
    ListIterator liOriginal=listOriginal.listIterator();
    Object object;
    boolean matches; 
    while (liOriginal.hasNext()) {
        object = liOriginal.next();
        if ( object==null ) throw new ClassCastException("List element must not be null.");
        matches=false;
        for (int i=0; i<classes.length && !matches; i++) {
          matches = classes[i].isInstance(object);
        }
        if ( !matches) throw new ClassCastException("List element must not be of type "+object.getClass().getName());
        liNew.add(object);
    }
    return listNew;
  }

  public static List copyList(List listOriginal, Class clazz, String listName, boolean allowNulls, boolean emptyListPreserved) {
    if (listOriginal == null) {
        if ( !allowNulls )
            throw new NullPointerException("List '"+listName+"' must not be null.");
        else 
          return new ArrayList();
    }
    if ( listOriginal.isEmpty() ) {
      if ( !emptyListPreserved ) 
        throw new IllegalArgumentException("List '"+listName+"' must not be empty.");
      return new ArrayList();
    }
    List listNew = new ArrayList(listOriginal.size());
    ListIterator liNew=listNew.listIterator();
    ListIterator liOriginal=listOriginal.listIterator();
    Object object;
    while (liOriginal.hasNext()) {
        object = liOriginal.next();
        if ( (object==null) || (!clazz.isInstance(object)) )
          throw new ClassCastException("List '"+listName+"' may only contain elements of type '"+clazz.getName()+"'.");
        liNew.add(object);
    }
    return listNew;
  }

  /**
   * A null or empty input quietly yields an empty list. Otherwise every element must be a non-null
   * instance of clazz.
   */
  public static List copyList(List listOriginal, Class clazz) throws ClassCastException {
    if ((listOriginal != null) && ( !listOriginal.isEmpty() ))  {
        List listNew = new ArrayList(listOriginal.size());
        ListIterator liNew=listNew.listIterator();
        ListIterator liOriginal=listOriginal.listIterator();
        Object object;
        while (liOriginal.hasNext()) {
            object = liOriginal.next();
            if ( (object==null) || (!clazz.isInstance(object)) )
               throw new ClassCastException("List element must be of type "+clazz.getName());
            liNew.add(object);
        }
        return listNew;
    }
    return new ArrayList();
  }

/**
 * Builds a string of length characters, each drawn from the 36 digits and uppercase letters, for
 * example "7QA" for length 3; a length of zero or less gives "".
 */
public static String randomId(int length) {
  char[] DIGITS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
  int R36 = DIGITS.length;
  Random generator = new Random();
  String str="";
  for (int i = 0; i < length; i++) {
    str = str+DIGITS[generator.nextInt(R36)];
  }
  return str;
}

}
