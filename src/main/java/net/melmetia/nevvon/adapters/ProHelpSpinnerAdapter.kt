/*
 * Declares an adapter class with no members or behavior.
 */
package net.melmetia.nevvon.adapters

class ProHelpSpinnerAdapter
