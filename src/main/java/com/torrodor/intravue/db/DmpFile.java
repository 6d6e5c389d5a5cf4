/*
 * Declares DmpFile as a class with no members.
 */
package com.torrodor.intravue.db;

public class DmpFile {
}
