/*
 * Enumerates three game-files pages: SOURCE, DEVICE and ZIP.
 */
package com.caltania.wowmobile;

enum GameFilesPage { SOURCE, DEVICE, ZIP }
