// Stand-in for Minecraft's blit vertex shader: a placeholder, as the stand-in draws nothing.
