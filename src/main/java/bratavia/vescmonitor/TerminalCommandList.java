/*
 * Fixed list of seven terminal command strings, added in a set order at construction.
 */
package bratavia.vescmonitor;

import java.util.ArrayList;

final class TerminalCommandList extends ArrayList<String> {
    TerminalCommandList() {
         add("faulta");
         add("can_member");
         add("kv");
         add("tacho");
         add("rpm");
         add("volt");
         add("can_erpms");
  	}
}
