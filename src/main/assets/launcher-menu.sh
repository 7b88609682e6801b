# Prints the index (0-4) of the launcher menu entry that has focus, or nothing when unknown.
dumpsys activity top 2>/dev/null | grep -o 'menu_index=[0-4]' | head -n 1 | cut -d= -f2
