/*
 * Entry activity that inherits all behavior from MainActivity unchanged.
 */
package com.solvinix.clashofmageshdlite;

import com.starwindgames.clashofmages.getjar.MainActivity;

public class Main extends MainActivity {
	
}
