package com.briremex.connector;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Helper for ACL conversions.
 *
 */
public class ACLHelper {

  /**
   * Holds only static helpers, so the constructor is private.
   */
  private ACLHelper() {
    // static class
  }

  /**
   * Get an ACL string based on the ACL entries in the set. The entries are
   * separated by a newline. If the set is null or empty, null is returned.
   *
   * @return the ACL string or null if no ACLs exist
   */
  public static String getACLString(final Set<String> acls) {

    if (acls == null) {
      return null;
    }

    final int size = acls.size();
    if (size == 0) {
      return null;
    }

    //
    // Write the ACLs
    //
    final StringBuilder acl_string = new StringBuilder();
    int count = 0;
    for (String acl : acls) {
      // The separator goes only between entries, so {"a", "b"} gives "a\nb" with no trailing
      // newline.
      if (count > 0) {
        acl_string.append("\n");
      }

      acl_string.append(acl);
      count++;
    }
    return acl_string.toString();
  }

  /**
   * Get an ACL set based on the ACL entries in the String. The entries should be
   * separated by a newline.
   * If the acls parameter is null, null is returned. If the acls parameter is empty, empty is
   * returned.
   *
   * @return the set of acls or null if acls is null
   */
  public static Set<String> getACLSet(final String acls) {
    if (acls == null) {
      return null;
    }
    if (acls.isEmpty()) {
      // This empty set is immutable, so callers cannot add entries to it.
      return Collections.emptySet();
    }
    // Trailing empty entries are dropped, so "a\nb\n" gives {a, b}. Duplicates collapse, and
    // first-seen order is kept.
    final String[] aclsAsArray = acls.split("\n");
    final Set<String> aclsAsSet = new LinkedHashSet<String>();
    Collections.addAll(aclsAsSet, aclsAsArray);
    return aclsAsSet;
  }
}
