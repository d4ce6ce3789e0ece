// Stand-in for the editor mod: who holds the grabbed mouse.
package com.moulberry.axiom.editor;

public enum MouseHandledBy {
    EDITOR
}
