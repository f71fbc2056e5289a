/*
 * Mutable record of a collection's id, name and folder visibility, which defaults to visible.
 */
package com.tortavan;

class CollectionInfo { String id,name; boolean folderVisible=true; }
