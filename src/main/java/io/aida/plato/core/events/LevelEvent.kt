package io.aida.plato.core.events

import io.aida.plato.Level

/** Posted on the bus when the app moves to a level's screens. */
class LevelEvent(val level: Level)
