// Stand-in for Minecraft's sobel vertex shader: a placeholder, as the stand-in draws nothing.
