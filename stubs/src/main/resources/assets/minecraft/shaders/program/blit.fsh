// Stand-in for Minecraft's blit fragment shader: a placeholder, as the stand-in draws nothing.
