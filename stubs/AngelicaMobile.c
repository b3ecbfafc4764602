/* Stand-in for libAngelicaMobile, the game engine's native library that YZFActivity loads.
   It is empty: the engine is not rebuilt, the library only has to load. */
