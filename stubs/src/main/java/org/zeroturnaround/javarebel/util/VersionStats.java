// Stands in for the class-reloading agent.
package org.zeroturnaround.javarebel.util;

public class VersionStats {
}
