package com.dalsabex.pelnedex.editor3d;

/** Type of an Editor3DActivity field that the activity declares and no code reads. */
final class EditorSession {
}
