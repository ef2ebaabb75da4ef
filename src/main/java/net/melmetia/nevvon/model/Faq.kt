/*
 * A plain holder for a title and a description, both mutable.
 */
package net.melmetia.nevvon.model

class Faq(var title: String, var description: String)
